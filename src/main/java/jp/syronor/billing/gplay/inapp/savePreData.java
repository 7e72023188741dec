package jp.syronor.billing.gplay.inapp;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The install's purchase UUID, made once and kept in the preferences of the given name under
 * SYRONOR_UUID, where SyronorServerVerifier reads it.
 */
public class savePreData {
	private SharedPreferences pref;

	public savePreData(Context context, String name) {
		pref = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String resUuid() {
		String uuid = pref.getString("SYRONOR_UUID", null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			pref.edit().putString("SYRONOR_UUID", uuid).commit();
		}
		return uuid;
	}
}
