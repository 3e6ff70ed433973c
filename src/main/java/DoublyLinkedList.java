/**
 * A doubly linked list describing intrusive collections for Actors.
 */
public final class DoublyLinkedList
{
	/**
	 * The head of the list.
	 */
	public ListNode head;

	/**
	 * The tail of the list.
	 */
	public ListNode tail;

	/**
	 * The size of the list.
	 */
	public int size;

	/**
	 * Unlinks every node and empties the list.
	 */
	public final void clear()
	{
		// Unlink the nodes.
		ListNode p = head;

		while (!(null == p))
		{
			ListNode next = p.next;
			p.next = null;
			p.previous = null;
			p = next;
		}

		// Clear this list.
		this.head = null;
		this.tail = null;
		this.size = 0;
	}

	/**
	 * Detaches the list without unlinking its nodes.
	 */
	public final void detach()
	{
		this.head = null;
		this.tail = null;
		this.size = 0;
	}

	/**
	 * Is this list empty?
	 * 
	 * @return True if the list is empty.
	 */
	public final boolean isEmpty()
	{
		return head == null;
	}

	/**
	 * Add a node to the beginning of the list.
	 * 
	 * @param p
	 *            the node to add
	 */
	public final void addFirst(ListNode p)
	{
		p.next = head;
		p.previous = null;
		if (!(head == null))
		{
			head.previous = p;
		}
		else
		{
			tail = p;
		}
		head = p;
		size++;
	}

	/**
	 * Add node to the end of the list.
	 * 
	 * @param p
	 *            the node to add
	 */
	public final void addLast(ListNode p)
	{
		p.previous = tail;
		p.next = null;
		if (!(tail == null))
		{
			tail.next = p;
		}
		else
		{
			head = p;
		}
		tail = p;
		size++;
	}

	/**
	 * Remove a node from the list.
	 * 
	 * @param p
	 *            the node to remove
	 */
	public final void remove(ListNode p)
	{
		ListNode next = p.next;
		ListNode prev = p.previous;
		if (next == null)
		{
			tail = prev;
		}
		else
		{
			next.previous = prev;
		}

		if (prev == null)
		{
			head = next;
		}
		else
		{
			prev.next = next;
		}
		size--;
	}
}
