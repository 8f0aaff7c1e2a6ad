/*
 * One attachment of a bill as the logic units upload it. It is the entity Attach (bill id and
 * type, file name, extension, size and url) plus the attachment's own id, which names the
 * uploaded file as "<bill id>_<attachment id>.<extension>". Being an entity Attach, it can also
 * go to the description builders that read entity attachments.
 */
package kd.fi.aef.logic.model;

/**
 * 附件
 */
public class Attach extends kd.fi.aef.entity.Attach {

    //附件id
    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * An attachment is internal when its url is a file-service reference rather than an http(s)
     * address; only internal files are downloaded from the file service and uploaded. Nothing
     * sets this, so it is derived from the url: a blank url (such as an XBRL file named only by
     * its file name) is not internal.
     */
    public boolean isInternalFile() {
        String url = getUrl();
        return url != null && !url.trim().isEmpty() && !url.startsWith("http");
    }
}
