/*
 * Common contract of the set models here: space, count, membership, element set, reset,
 * lazy-loading start and listener registration, plus transfer listening inherited from
 * ObjectTransferModel.
 */
package torn.omea.gui.models.sets;

import java.util.Set;

import torn.omea.gui.ObjectSpace;
import torn.omea.gui.models.ObjectTransferModel;

public interface ObjectSetModel<O> extends ObjectTransferModel {
	public ObjectSpace getSpace();
	public int getObjectCount();
	public boolean contains(Object object);
	public Set<O> getObjects();
	public void resetAll();
	public void startLazyLoading();
	public void addObjectSetListener(ObjectSetListener<? super O> listener);
	public void removeObjectSetListener(ObjectSetListener<? super O> listener);
}
