// Stand-in for the Honeywell DecodeManager SDK, which no registry serves: no scanner is present.
package com.honeywell.decodemanager;

import android.content.Context;
import android.os.Handler;

import com.honeywell.decodemanager.barcode.SymbologyConfig;

/**
 * Never connects: the ready message is never sent to the handler, so callers time out waiting for
 * it. Calls that need the decoder throw, as there is none.
 */
public class DecodeManager
{
	public DecodeManager(Context context, Handler handler)
	{
	}

	private static IllegalStateException notConnected()
	{
		return new IllegalStateException("Decode service not connected");
	}

	public int getSymbologyConfig(SymbologyConfig config, boolean current)
	{
		throw notConnected();
	}

	public int setSymbologyConfigs(SymbologyConfigs configs)
	{
		throw notConnected();
	}

	public int enableSymbology(int symbologyId)
	{
		throw notConnected();
	}

	public int disableSymbology(int symbologyId)
	{
		throw notConnected();
	}

	public void doDecode(int timeoutMs)
	{
		throw notConnected();
	}

	public void cancelDecode()
	{
		throw notConnected();
	}

	public void release()
	{
	}
}
