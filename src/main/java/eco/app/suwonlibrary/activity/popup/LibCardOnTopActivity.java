package eco.app.suwonlibrary.activity.popup;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import eco.app.suwonlibrary.R;

/**
 * The mobile card's barcode shown full screen on top of the app, opened by a tap on the card in
 * LibCardFragment. A tap anywhere or Back closes it.
 */
public class LibCardOnTopActivity extends Activity {

    /** byte[]: the barcode image file as the card popup downloaded it. */
    public static final String EXTRA_BARCODE = "barcode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.popup_lib_card_on_top);

        byte[] barcode = getIntent().getByteArrayExtra(EXTRA_BARCODE);
        if (barcode != null) {
            ((ImageView) findViewById(R.id.imageBarcode)).setImageBitmap(BitmapFactory.decodeByteArray(barcode, 0, barcode.length));
        }

        findViewById(R.id.layoutCardOnTop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
