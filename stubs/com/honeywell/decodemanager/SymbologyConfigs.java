// Stand-in for the Honeywell DecodeManager SDK, which no registry serves: no scanner is present.
package com.honeywell.decodemanager;

import com.honeywell.decodemanager.symbologyconfig.SymbologyConfigBase;

import java.util.ArrayList;
import java.util.List;

public class SymbologyConfigs
{
	private final List<SymbologyConfigBase> configs = new ArrayList<SymbologyConfigBase>();

	public void addSymbologyConfig(SymbologyConfigBase config)
	{
		if (!configs.contains(config))
			configs.add(config);
	}
}
