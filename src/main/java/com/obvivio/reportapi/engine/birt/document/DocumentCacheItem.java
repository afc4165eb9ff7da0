/*
 * Wraps a DocumentReference as an LRU cache entry whose timeout only counts once nobody holds the
 * document, and closes the report document when the entry is cleaned up. The value holder links
 * the entry to its slot in an in-memory queue.
 */
package com.obvivio.reportapi.engine.birt.document;

import com.obvivio.common.Cache.LRUCacheItem;
import com.obvivio.common.Cache.ValueHolder;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DocumentCacheItem extends LRUCacheItem {

	private DocumentReference value;

	private ValueHolder<String, DocumentCacheItem> valHolderInMemoryQueue;

	private static Logger logger = Logger.getLogger(DocumentCacheItem.class
			.getName());

	public DocumentCacheItem(String key, DocumentReference value, int timeout) {
		super(key, timeout);
		this.value = value;
	}

	public DocumentReference getValue() {
		return value;
	}

	public void setValue(DocumentReference value) {
		this.value = value;
	}

	public void setValueHolder(
			ValueHolder<String, DocumentCacheItem> valHolderInMemoryQueue) {
		this.valHolderInMemoryQueue = valHolderInMemoryQueue;
	}

	public ValueHolder<String, DocumentCacheItem> getValueHolder() {
		return valHolderInMemoryQueue;
	}

	/**
	 * A null value, or a count of 1 or more, is never expired whatever the timeout; only at a
	 * count of 0 or below does the base timeout decide.
	 */
	public boolean isExpired() {
		if (value != null && value.getReferenceCount() <= 0)
			return super.isExpired();
		return false;
	}

	/**
	 * Returns whether close reported success; gives false when there is no report document or
	 * close threw IOException, which is logged rather than thrown.
	 */
	public boolean cleanUp() {
		boolean deleted = false;
		try {
			if (value.getReportDocument() != null)
				deleted = value.getReportDocument().close();
		} catch (IOException e) {
			e.printStackTrace();
			logger.log(Level.SEVERE, e.getMessage());
		}
		return deleted;
	}
}
