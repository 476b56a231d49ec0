/*
 * Immutable pairing of an integer index with a LanguageOption value.
 */
package app.syrivia;

public final class IndexedValue
{
	public final int index;
	public final LanguageOption value;

	public IndexedValue(int index, LanguageOption value)
	{
		this.index = index;
		this.value = value;
	}
}
