// Stand-in for the Honeywell DecodeManager SDK, which no registry serves: no scanner is present.
package com.honeywell.decodemanager.symbologyconfig;

public class SymbologyConfigCodeEan8 extends SymbologyConfigBase
{
}
