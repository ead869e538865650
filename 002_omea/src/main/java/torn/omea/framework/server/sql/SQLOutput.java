package torn.omea.framework.server.sql;

/**
 * Receiver of a value formatted by a {@link SQLTypeHandler}: SQL text, a '?' parameter or a LOB content.
 */
public interface SQLOutput {

    void putText(String text);

    /**
     * The value is bound to a '?' instead of being written into the text.
     */
    void putParameter(Object value);

    void putClob(String value);

    void putBlob(byte[] value);
}
