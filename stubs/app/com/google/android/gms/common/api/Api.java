package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' Api (Google Play services can't be had here): names one service API that a
 * GoogleApiClient connects to.
 */
public final class Api<O extends Api.ApiOptions> {

	public interface ApiOptions {
		interface NotRequiredOptions extends ApiOptions {
		}

		final class NoOptions implements NotRequiredOptions {
			private NoOptions() {
			}
		}
	}

	private final String name;

	public Api(String name) {
		this.name = name;
	}
}
