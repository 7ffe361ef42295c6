/*
 * Wraps a Class array so it can serve as a hash-map key: two keys are equal when their arrays have
 * the same length and equal classes at each position, and both hash alike through Arrays.hashCode.
 */
package com.quaviro.sled.reflect;

import java.util.Arrays;

public class ClassesMatcher
{
	public Class[] classes;
	public ClassesMatcher(Class[] classes)
	{
		this.classes = classes;
	}
	@Override
	public boolean equals(Object obj)
	{
		boolean bRet = true;
		ClassesMatcher other = (ClassesMatcher)obj;
		if(classes.length != other.classes.length)return false;
		for(int i = 0; i < classes.length; i++)
		{
			if(!classes[i].equals(other.classes[i]))
			{
				bRet = false;
				break;
			}
		}
		return bRet;
	}
	@Override
	public int hashCode()
	{
		return Arrays.hashCode(classes);
	}
}
