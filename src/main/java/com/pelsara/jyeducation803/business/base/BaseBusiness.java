/*
 * Holds the Context that business subclasses reach through getContext, set once by the protected
 * constructor.
 */
package com.pelsara.jyeducation803.business.base;

import android.content.Context;

/**
 * 所有业务类的超类。 所以的业务类都应该该类派生。
 * 
 */
public class BaseBusiness {
	private Context context;

	protected BaseBusiness(Context context) {
		this.context = context;
	}

	protected Context getContext() {
		return context;
	}
}
