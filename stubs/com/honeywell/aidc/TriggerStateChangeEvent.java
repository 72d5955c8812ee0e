// Stand-in for the Honeywell AIDC SDK, which no registry serves: no scanner is present.
package com.honeywell.aidc;

public class TriggerStateChangeEvent
{
	private final boolean state;

	public TriggerStateChangeEvent(boolean state)
	{
		this.state = state;
	}

	/** True while the trigger is pressed. */
	public boolean getState()
	{
		return state;
	}
}
