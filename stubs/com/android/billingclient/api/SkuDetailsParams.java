package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Play Billing's SkuDetailsParams (a billing service, not rebuilt).
 */
public class SkuDetailsParams {
	final List<String> skus;

	private SkuDetailsParams(List<String> skus) {
		this.skus = skus;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private List<String> skus;

		/**
		 * This ignores the type, which Play Billing's params keep.
		 */
		public Builder setType(String type) {
			return this;
		}

		public Builder setSkusList(List<String> skus) {
			this.skus = skus;
			return this;
		}

		public SkuDetailsParams build() {
			return new SkuDetailsParams(skus);
		}
	}
}
