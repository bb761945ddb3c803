/*
 * Base for GAIA command listeners; subclasses handle command results and acknowledgements.
 */
package com.xiaomi.mitv.soundbar.callback;

import com.csr.gaia.android.library.gaia.GaiaCommand;

public abstract class CommandCallback implements Callback {

	public abstract void onCommandResult(GaiaCommand cmd);

	@Override
	public void onException(int method_id, String msg) {
		this.onException(String.valueOf(method_id), msg);
	}

	public abstract void acknowledgeCommand(int commandId);
}
