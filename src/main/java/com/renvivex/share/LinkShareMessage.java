package com.renvivex.share;

/**
 * A link with a title (content) and a picture.
 */
public class LinkShareMessage extends ShareMessage {

    private String url;
    private String imageUrl;

    public LinkShareMessage setContent(String content) {
        this.content = content;
        return this;
    }

    public LinkShareMessage setUrl(String url) {
        this.url = url;
        return this;
    }

    public LinkShareMessage setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    /**
     * The title and the link on the next line, e.g. "Title\nhttp://host/page".
     */
    @Override
    public String getText() {
        return content + "\n" + url;
    }
}
