package com.torlavex.festival.generalservices.dc;

import com.torlavex.festival.generalservices.messaging.MessagingUtils;
import com.torlavex.festival.generalservices.transaction.GenericServiceTransactionManager;

import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.MessageListener;

/**
 * \addtogroup GeneralServices
 *
 * <h1>DcMessageListener</h1>
 * Takes the dc messages the repository servers publish (UTF-8 BytesMessages): parses each into data changes and
 * hands them to the transaction manager's cache handlers.
 */
public class DcMessageListener implements MessageListener {

    private final DcMessageParser parser;
    private final GenericServiceTransactionManager transactionManager;

    public DcMessageListener(DcMessageParser parser, GenericServiceTransactionManager transactionManager) {
        this.parser = parser;
        this.transactionManager = transactionManager;
    }

    public void onMessage(Message message) {
        // A message that is not a BytesMessage throws ClassCastException here. A message that
        // fails to parse gives an empty list, which is still handed to every handler.
        List<BaseDataChange> changes = parser.parse(MessagingUtils.getStringFromMessage((BytesMessage) message));
        // Every handler receives the same list object.
        for (CacheHandler cacheHandler : transactionManager.getCacheHandlers()) {
            cacheHandler.performDataChanges(changes);
        }
    }
}
