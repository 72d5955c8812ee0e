/*
 * Grants turns to threads strictly in ticket order: awaitTurn blocks until the caller's ticket is
 * current, and the holder must call advanceTurn to pass the turn on.
 */
package com.milerel.kclientlibv40;

import java.util.HashSet;
import java.util.Set;

/**
 * A first come, first served ticket lock.
 */
public class TurnLock
	{
	private int nextTicket;
	private int currentTurn;
	private final Set<Integer> abandonedTickets = new HashSet<Integer>();
	
	
	public synchronized void awaitTurn() throws InterruptedException
		{
		int myTurn = nextTicket++;
		try
			{
		    while (myTurn != currentTurn)
		      {
		      wait();
		      }
			}
		catch (InterruptedException e)
			{
			// Interrupted just as its turn came, so it passes the turn on before rethrowing.
			if (myTurn == currentTurn)
				{
				advanceTurn();
				}
			else
				{
				// Recorded so advanceTurn skips this ticket rather than waiting forever for it.
				abandonedTickets.add(myTurn);
				}
			throw e;
			}
		}

	
	/**
	 * Advance to next in line
	 */
	public synchronized void advanceTurn()
		{
		currentTurn++;
		while (abandonedTickets.remove(currentTurn))
			{
			currentTurn++;
			}
		notifyAll();
		}
	}
