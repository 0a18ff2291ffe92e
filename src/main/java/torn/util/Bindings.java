/*
 * Keeps a stack of Binding entries that maps symbols to values, with the most recently pushed
 * entry first. Lookups scan from the newest entry, so a later push of the same symbol shadows an
 * earlier one until it is popped. Callers are expected to pair each push with a pop; reads and
 * writes always go to the innermost matching binding.
 */
package torn.util;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Bindings {

	/**
	 * Stays null until the first push, so count() and getBinding treat null like an empty stack.
	 */
	private List bindings = null;

	public void push(Binding binding) {
		assert binding != null;
		if (bindings == null)
			bindings = new LinkedList();
		// Inserting at the head means pop removes the newest entry and getBinding finds it first.
		bindings.add(0, binding);
	}

	public void pop() {
		assert bindings != null && bindings.size() > 0 : "Nothing to pop";
		bindings.remove(0);
	}

	protected Binding getBinding(String symbol) throws BindingException {
		if (bindings != null && bindings.size() > 0) {
			for (Iterator _binding = bindings.iterator(); _binding.hasNext();) {
				Binding binding = (Binding) _binding.next();
				if (symbol.equals(binding.getSymbol()))
					return binding;
			}
		}
		// Reached when the stack is null, empty or has no entry whose symbol matches.
		throw new BindingException("Symbol '" + symbol + "' is unbound");
	}

	public Object getValue(String symbol) throws BindingException {
		assert symbol != null;
		return getBinding(symbol).getValue();
	}

	public void setValue(String symbol, Object value) throws BindingException {
		assert symbol != null;
		getBinding(symbol).setValue(value);
	}

	public int count() {
		return bindings == null ? 0 : bindings.size();
	}

}
