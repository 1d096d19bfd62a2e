/*
 * A property with a media type and pixel size; clone casts the result of Property.clone, which is
 * of the runtime class.
 */
package app.data;

public final class MediaProperty extends Property {

    public String mediaType;
    public int width;
    public int height;

    @Override
    public final Property clone() {
        MediaProperty c = (MediaProperty) super.clone();
        c.mediaType = this.mediaType;
        c.width = this.width;
        c.height = this.height;
        return c;
    }
}
