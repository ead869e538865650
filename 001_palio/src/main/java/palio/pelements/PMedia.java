/*
 * Holds one media row as values set once by the constructor and read through getters; the instance
 * reference is transient, so after deserialization it is null until setInstance restores it.
 */
package palio.pelements;

import java.io.Serializable;
import java.util.Date;

import palio.Instance;

/** A media document of the instance (P_MEDIA): binary content with its file name and mime type. */
public final class PMedia implements Serializable, PElement {
  private transient Instance instance;
  private Long ID;
  private Long typeID;
  private Long mimeTypeID;
  private String name;
  private String fileName;
  private Date lastUpdated;
  private long size;
  private byte[] content;
  private String description;

  public PMedia(Instance instance, Long ID, Long typeID, Long mimeTypeID, String name, String fileName,
      Date lastUpdated, Long size, byte[] content, String description) {
    this.instance = instance;
    this.ID = ID;
    this.typeID = typeID;
    this.mimeTypeID = mimeTypeID;
    this.name = name;
    this.fileName = fileName;
    this.lastUpdated = lastUpdated;
    // Size is the explicit size when given, otherwise the content length, and 0 when both are
    // null; e.g. a null size with a 2048-byte content gives 2048.
    this.size = size != null ? size.longValue() : (content != null ? content.length : 0);
    this.content = content;
    this.description = description;
  }

  public final Long getID() {
    return ID;
  }

  public final Long getTypeID() {
    return typeID;
  }

  public final Long getMimeTypeID() {
    return mimeTypeID;
  }

  public final String getName() {
    return name;
  }

  public final String getFileName() {
    return fileName;
  }

  public final Date getLastUpdated() {
    return lastUpdated;
  }

  public final long getSize() {
    return size;
  }

  /**
   * Returns the stored array itself, so a caller writing into it changes this element's content.
   */
  public final byte[] getContent() {
    return content;
  }

  public final String getDescription() {
    return description;
  }

  public void setInstance(Instance instance) {
    this.instance = instance;
  }
}
