package com.talrarex.util.menuitem;

import com.talrarex.util.ChangeRightListener;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.List;

/**
 * Forgets the cached menu tabs of a user whose rights changed, or of each member of a group whose
 * rights changed, so that the next menu shows the tabs that the new rights give.
 */
public class MenuTabCacheListener implements ChangeRightListener {

	@Override
	public void rightChanged(String resourceId, boolean isResourceAGroup) {
		if (!isResourceAGroup) {
			MenuTabCache.clear(resourceId);
			return;
		}
		List<String> members = TransactionWrapper.get().doInHibernateTransaction(session -> session
				.createQuery("select u.userName from User u join u.groups g where g.name = :group", String.class)
				.setParameter("group", resourceId).list());
		members.forEach(MenuTabCache::clear);
	}
}
