package sum.util;

import java.util.ArrayList;
import java.util.EmptyStackException;

/**
 * Unsynchronized stack: index 0 is the bottom, size()-1 the top; iteration runs bottom to top.
 */
public class FastStack<T> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;

	public void push(T item) {
		add(item);
	}

	public T pop() {
		T top = peek();
		remove(size() - 1);
		return top;
	}

	public T peek() {
		if (isEmpty()) {
			throw new EmptyStackException();
		}
		return get(size() - 1);
	}

	public boolean empty() {
		return isEmpty();
	}
}
