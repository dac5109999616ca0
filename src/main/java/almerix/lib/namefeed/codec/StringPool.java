/*
 * Gives each distinct string a dense index in the order it is first seen, starting with "" at 0.
 * getAll lists the strings by index, so "X" at index 1 sits at position 1.
 */
package almerix.lib.namefeed.codec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class StringPool {
	Map<String, Integer> pool = new HashMap<String, Integer>();
	
	public StringPool() {
		getIndexOf(""); // make sure that "" is first
	}
	
	public int getIndexOf(String text)
	{
		if (!pool.containsKey(text)) {
			int index = pool.size();
			pool.put(text, index);
			return index;
		}
		return pool.get(text);
	}
	
	public List<String> getAll()
	{
		return pool.entrySet().stream()
				.sorted( (lhs, rhs) -> lhs.getValue().compareTo(rhs.getValue()))
				.map( Map.Entry::getKey)
				.collect(Collectors.toList());
	}
}
