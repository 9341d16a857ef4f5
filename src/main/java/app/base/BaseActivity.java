package app.base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of the app's start screen.
 */
public class BaseActivity extends AppCompatActivity {
}
