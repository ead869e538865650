package palio.pelements;

import java.io.Serializable;

/** A mime type of the instance (P_MIME_TYPES): its value is the HTTP content type. */
public final class PMimeType implements Serializable, PElement {
  private Long ID;
  private String value;

  public PMimeType(Long ID, String name, String value) {
    this.ID = ID;
    this.value = value;
  }

  public final Long getID() {
    return ID;
  }

  public final String getValue() {
    return value;
  }
}
