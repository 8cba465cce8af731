/*
 * Plain bean that Jackson fills through its setters, matching the JSON properties id, title,
 * contents and registerYmdt. The getters return the stored values unchanged.
 */
package com.peldatia.locker.setting.notice;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

import java.util.Date;

/**
 * A notice as the notice server sends it; other fields in the JSON are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Notice {
    /**
     * Keeps the default 0 when the JSON has no id; title, contents and registerYmdt likewise stay
     * null when absent.
     */
    private long id;
    private String title;
    private String contents;
    private Date registerYmdt;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    public Date getRegisterYmdt() {
        return registerYmdt;
    }

    public void setRegisterYmdt(Date registerYmdt) {
        this.registerYmdt = registerYmdt;
    }
}
