/*
 * Unchecked exception for adapter failures, each tagged with a Reason constant whose message
 * template, optional cause and context values are passed to the base exception; getReason narrows
 * the stored reason back to this enum.
 */
package com.torlavex.festival.adapter.baseadapter.exception;

import com.torlavex.festival.generalservices.exception.UncheckedException;

public class AdapterException extends UncheckedException {

    private static final long serialVersionUID = 6767951170736041939L;

    /**
     * Templates containing %1s are meant to be filled from one context value; the rest take no
     * context.
     */
    public static enum Reason implements ReasonInt {
        COMMUNICATION_ERROR("communication error"),
        NO_CONNECTION("no connection available to server"),
        INVALID_URL("invalid URL for host server connection: '%1s'"),
        UNKNOWN_ATTRIBUTE_TYPE_RECEIVED("unknown fundamental attribute type received: '%1s'"),
        UNKNOWN_BASE_KIND_TYPE_RECEIVED("unknown base kind type received: '%1s'"),
        UNEXPECTED_SERVER_RESPONSE("unexpected response from Server"),
        UNSUPPORTED_SERVER_OPERATION("Operation '%1s' not supported by this Adapter"),
        CANNOT_CONVERT_URN_TO_GUID("cannot convert URN '%1s' to Guid"),
        CANNOT_CONVERT_GUID_TO_URN("cannot convert Guid '%1s' to URN"),
        VIEW_NOT_AVAILABLE("The specified view is not available");
        
        private final String message;
        
        private Reason( String message ) {
            
            this.message = message;
        }
        
        public String getMessage() {
            
            return this.message;
        }
    };
    
    public AdapterException( Reason reason, Object... context ) {
        
        // The cast binds null to the Throwable parameter, so the context array is forwarded as the
        // varargs array.
        this( reason, (Throwable) null, context );
    }

    public AdapterException( Reason reason, Throwable throwable, Object... context ) {
        
        super( reason, throwable, context );
    }
    
    @Override
    public Reason getReason() {
     
        // Both constructors accept only a Reason, so the stored reason always narrows back to this
        // enum without failing.
        return (Reason) super.reason;
    }
}
