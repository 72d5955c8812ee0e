package com.milerel.kclientlibv40;

//  Simple class used to hold a pair of integers.
public class IntPair
{
	int first = 0;
	int second = 0;
}
