/*
 * String tokens of the omea object protocol. A client request is sent either alone or as the first
 * element of an argument array. The server answers, or pushes notifications, with the reply
 * tokens.
 */
package torn.omea.framework.net;

import torn.omea.net.CallParts;

/**
 * The requests and answers of the omea object protocol, shared by OmeaServiceAgent and OmeaServiceClient.
 */
public interface OmeaCommunicationFlags
{
    String IS_CONTEXT_OPEN = "omea:IS_CONTEXT_OPEN";
    String GET_BY_ID = "omea:GET_BY_ID";
    String GET_BY_ID_IF_EXISTS = "omea:GET_BY_ID_IF_EXISTS";
    String GET_BY_QUERY = "omea:GET_BY_QUERY";
    String CREATE_TRANSACTION = "omea:CREATE_TRANSACTION";
    String COMMIT_TRANSACTION = "omea:COMMIT_TRANSACTION";
    String ROLLBACK_TRANSACTION = "omea:ROLLBACK_TRANSACTION";
    String UPDATE_OBJECTS = "omea:UPDATE_OBJECTS";
    String GET_CREATABLE = "omea:GET_CREATABLE";
    /**
     * Aliased to CallParts.CONFIRMATION so that replies compare equal at both the call layer and
     * the omea layer.
     */
    String CONFIRMATION = CallParts.CONFIRMATION;
    String CONTEXT_OPENED = "omea:CONTEXT_OPENED";
    String CONTEXT_CLOSED = "omea:CONTEXT_CLOSED";
}
