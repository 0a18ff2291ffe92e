/*
 * Fills a set from a remote query on a background thread and hands the results to the Swing event
 * thread in growing batches. startLazyLoading starts at most one loader. resetAll clears the set
 * and forgets the loader, which makes a running loader stop at its next handoff. Subclasses supply
 * startQuery, hasNext and readNext, which run off the event thread.
 */
package torn.omea.gui.models.sets;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingUtilities;

import torn.dynamic.Dynamic;
import torn.dynamic.MethodInvocation;
import torn.omea.framework.errors.OmeaException;
import torn.omea.gui.ObjectSpace;
import torn.omea.utils.Threads;

public abstract class RemoteSetModel<O> extends AbstractObjectSetModel<O> {
	private final boolean instantLoading;

	public RemoteSetModel(ObjectSpace space, boolean instantLoading) {
		super(space);
		this.instantLoading = instantLoading;
		resetAll();
	}

	private final HashSet<O> objects = new HashSet<O>();
	private Thread loader;
	private boolean loaded;

	protected Set<O> createObjects() {
		return objects;
	}

	/**
	 * Clearing loader is what stops any running thread, since each batch checks that its thread is
	 * still the current loader.
	 */
	public void resetAll() {
		loaded = false;
		loader = null;
		objects.clear();
		fireContentChanged();
	}

	public void startLazyLoading() {
		if (loader != null || loaded)
			return;

		loader = Threads.startAsynchronous("RemoteSetModel asynchronous loader", true, Dynamic.runnable(new MethodInvocation(this, "loaderTask")));
	}

	/**
	 * Transfer start, failure and completion are reported on the event thread. The local flag is
	 * true when the loader was stopped; only a loader that ran to the end and is still current
	 * marks the model loaded.
	 */
	public void loaderTask() {
		SwingUtilities.invokeLater(Dynamic.runnable(new MethodInvocation(this, "transferStarted")));

		final boolean loaded;
		try {
			loaded = !loadDataUntilStoped();
		} catch (final OmeaException e) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					transferFailed();
					transferError(e);
				}
			});
			return;
		}

		SwingUtilities.invokeLater(Dynamic.runnable(new MethodInvocation(this, "transferCompleted")));

		if (loaded)
			return;

		final Thread thisLoader = Thread.currentThread();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (thisLoader == loader)
					RemoteSetModel.this.loaded = true;
			}
		});
	}

	protected abstract void startQuery() throws OmeaException;
	protected abstract boolean hasNext() throws OmeaException;
	protected abstract O readNext() throws OmeaException;

	private boolean loadDataUntilStoped() throws OmeaException {
		startQuery();

		final Thread thisLoader = Thread.currentThread();
		final ArrayList<O> awaitingToSendToGUI = new ArrayList<O>(18);
		int addAtOnce = 1;

		// Batch sizes grow 1, 2, 3, 5, 8, 12 and so on, each the last size times 1.5 rounded up.
		// With instant loading, every object waits for the single final handoff.
		while (hasNext()) {
			awaitingToSendToGUI.add(readNext());

			if (instantLoading)
				continue;

			if (awaitingToSendToGUI.size() >= addAtOnce) {
				try {
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							// A replaced loader throws here; invokeAndWait wraps that in
							// InvocationTargetException, which ends loading with false.
							if (thisLoader != loader)
								throw new RuntimeException("Stop the thread");

							while (!awaitingToSendToGUI.isEmpty()) {
								O object = awaitingToSendToGUI.remove(awaitingToSendToGUI.size() - 1);
								if (objects.add(object))
									fireObjectInserted(object);
							}
						}
					});
				} catch (InterruptedException e) {
				} catch (InvocationTargetException e) {
					return false;
				}
				addAtOnce = (int) Math.ceil(1.5 * addAtOnce);
			}
		}

		if (!awaitingToSendToGUI.isEmpty()) {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						if (thisLoader != loader)
							throw new RuntimeException("Stop the thread");

						while (!awaitingToSendToGUI.isEmpty()) {
							O object = awaitingToSendToGUI.remove(awaitingToSendToGUI.size() - 1);
							if (objects.add(object))
								fireObjectInserted(object);
						}
					}
				});
			} catch (InterruptedException e) {
			} catch (InvocationTargetException e) {
				return false;
			}
		}

		return true;
	}
}
