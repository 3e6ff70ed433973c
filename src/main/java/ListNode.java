/**
 * List node with a fixed value and mutable previous and next links.
 */
public final class ListNode
{
	public ListNode previous, next;
	
	public final Object value;
	
	public ListNode(Object o)
	{
		value = o;
	}
}
