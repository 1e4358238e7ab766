package de.priritor;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * Values looked up by int keys. valueAt(i) gives the value with the i-th smallest key.
 * Not synchronized.
 */
public class SparseArray<E>
{
	private final TreeMap<Integer, E> map = new TreeMap<Integer, E>();

	public void put(int key, E value)
	{
		map.put(key, value);
	}

	/**
	 * Returns the value for key, or null.
	 */
	public E get(int key)
	{
		return map.get(key);
	}

	public void remove(int key)
	{
		map.remove(key);
	}

	public int size()
	{
		return map.size();
	}

	/**
	 * Returns the value with the i-th smallest key, counting from 0.
	 */
	public E valueAt(int i)
	{
		Iterator<E> it = map.values().iterator();
		for (int n = 0; n < i; n++)
		{
			it.next();
		}
		return it.next();
	}
}
