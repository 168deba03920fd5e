package com.torlavex.festival.adapter.ers;

import com.torlavex.festival.adapter.drx.DrxServerStatus;
import com.torlavex.festival.generalservices.xmlutil.XmlResultIterator;

/**
 * The Status element of an ER Server reply: status, id, message, exception name and context values. An ERS reply
 * has the same envelope as a DRX reply, so the DRX adapter's reading of it serves.
 */
class ErsServerStatus extends DrxServerStatus {

	/**
	 * Private, so instances come only through create; all reading of the Status element is
	 * DrxServerStatus's.
	 */
	private ErsServerStatus(XmlResultIterator ri) {
		super(ri);
	}

	public static ErsServerStatus create(XmlResultIterator ri) {
		return new ErsServerStatus(ri);
	}
}
