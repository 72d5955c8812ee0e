package com.milerel.kclientlibv40;

/**
 * A first come, first served ticket lock.
 */
public class TurnLock
	{
	private int nextTicket;
	private int currentTurn;
	
	
	public synchronized void awaitTurn() throws InterruptedException
		{
		int myTurn = nextTicket++;
	    while (myTurn != currentTurn)
	      {
	      wait();
	      }		
		}

	
	/**
	 * Advance to next in line
	 */
	public synchronized void advanceTurn()
		{
		currentTurn++;
		notifyAll();
		}
	}
