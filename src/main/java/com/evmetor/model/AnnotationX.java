/*
 * Holds one annotation as loaded from local storage: ids, document link, type, color, text,
 * modification time and file hash, fixed at construction through the nested Builder, plus author
 * and positions that are set afterwards. Static helpers convert between RGB and HSL so
 * getDarkerColor can shade the color by lowering its lightness. equals covers every field except
 * author, and hashCode uses a subset of those, leaving out type as well.
 */
package com.evmetor.model;

import com.evmetor.sdk.model.Annotation;
import com.evmetor.sdk.model.Profile;

import java.util.Date;
import java.util.List;

public class AnnotationX {
    public final long localId;
    public final String remoteId;
    public final String documentId;
    public final Annotation.Type type;
    /**
     * Packed ARGB int with alpha in the top byte, as getDarkerColor unpacks it; it may be null,
     * for example when the factory finds no color column.
     */
    public final Integer color;
    public final String text;
    public final Date lastModified;
    public final String fileHash;

    /**
     * Neither the constructor nor the Builder sets positions, so it stays null until setPositions
     * is called; it takes part in equals and hashCode.
     */
    public List<Annotation.Position> positions;
    /**
     * Author can be replaced after construction and is ignored by equals and hashCode.
     */
    public Profile author;
    public AnnotationX(long localId, String remoteId, String documentId, Annotation.Type type, Integer color, String text, Profile author, Date lastModified, String fileHash) {
        this.localId = localId;
        this.remoteId = remoteId;
        this.documentId = documentId;
        this.type = type;
        this.color = color;
        this.text = text;
        this.author = author;
        this.lastModified = lastModified;
        this.fileHash = fileHash;
    }

    public static Builder getBuilder() {
        return new Builder();
    }

    /**
     * Converts hue, saturation, and luminance to an RGB color array
     *
     * @param h Hue component
     * @param s Saturation component
     * @param l Luminance component
     * @return RGB color array
     */
    public static int[] hslToRgb(float h, float s, float l) {

        float r, g, b;

        // Zero saturation means a grey, so every channel takes the lightness value directly.
        if (s == 0f) {

            r = g = b = l; // achromatic

        } else {
            // q and p are the upper and lower channel bounds; for example l 0.36 and s 0.5 give q
            // 0.54 and p 0.18.
            float q = l < 0.5f ? l * (1 + s) : (l + s) - (s * l);
            float p = 2 * l - q;

            // Red, green and blue sample the hue a third of a turn apart; hueToRgb wraps shifted
            // values back into 0 to 1.
            r = hueToRgb(p, q, h + (1.0f / 3.0f));
            g = hueToRgb(p, q, h);
            b = hueToRgb(p, q, h - (1.0f / 3.0f));
        }

        // Channels are scaled to 0 to 255 and truncated, not rounded, so 0.54 becomes 137 rather
        // than 138.
        return new int[] {(int)(r * 0xff), (int)(g * 0xff), (int)(b * 0xff)};
    }

    /**
     * Piecewise ramp over one hue turn t: rising from p to q below 1/6, flat at q up to 1/2,
     * falling back to p by 2/3, and p for the rest.
     */
    public static float hueToRgb(float p, float q, float t) {
        // A single wrap is enough for the shifts hslToRgb applies, which keep t between -1/3 and
        // 4/3 when h is in 0 to 1.
        if (t < 0f)
            t += 1f;
        if (t > 1f)
            t -= 1f;
        if (t < 1f/6f)
            return p + (q - p) * 6f * t;
        if (t < 1f/2f)
            return q;
        if (t < 2f/3f)
            return p + (q - p) * (2f/3f - t) * 6f;
        return p;
    }

    /**
     * Inputs are 0 to 255 channels; the result is hue, saturation and lightness, each in 0 to 1.
     */
    public static float[] rgbToHsl(int r, int g, int b) {
        float h, s, l;

        float rF = r / 255.f;
        float gF = g / 255.f;
        float bF = b / 255.f;

        // Strict comparisons send a tie for largest or smallest to green or blue, which holds the
        // same value, so max and min stay correct.
        float max = rF > gF && rF > bF ? rF : (gF > bF ? gF : bF);
        float min = rF < gF && rF < bF ? rF : (gF < bF ? gF : bF);

        l = (max + min) / 2;

        if (max == min) {
            h = s = 0; // achromatic
        } else {
            float d = max - min;
            // Saturation divides the spread by the distance of the lightness from the nearer end;
            // for channels 51, 102, 153 the spread 0.4 over max+min 0.8 gives 0.5.
            s = l > 0.5 ? d / (2 - max - min) : d / (max + min);

            // Hue is first counted in sixths from the dominant channel: red near 0, green near 2,
            // blue near 4; for 51, 102, 153 blue leads and (0.2 - 0.4) / 0.4 + 4 gives 3.5.
            if (rF > gF && rF > bF)
                h = (gF - bF) / d + (gF < bF ? 6 : 0);
            else if (gF > bF)
                h = (bF - rF) / d + 2;
            else
                h = (rF - gF) / d + 4;

            // Dividing by 6 maps the sextant value into 0 to 1, so 3.5 becomes about 0.583.
            h /= 6;
        }

        return new float[] { h, s, l };
    }

    /**
     * Compares every field except author, including the positions list; nullable fields match when
     * both sides are null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        AnnotationX that = (AnnotationX) o;

        if (localId != that.localId) {
            return false;
        }

        if (remoteId != null ? !remoteId.equals(that.remoteId) : that.remoteId != null) {
            return false;
        }
        if (documentId != null ? !documentId.equals(that.documentId) : that.documentId != null) {
            return false;
        }
        if (type != that.type) {
            return false;
        }
        if (color != null ? !color.equals(that.color) : that.color != null) {
            return false;
        }
        if (text != null ? !text.equals(that.text) : that.text != null) {
            return false;
        }
        if (lastModified != null ? !lastModified.equals(that.lastModified) : that.lastModified != null) {
            return false;
        }
        if (fileHash != null ? !fileHash.equals(that.fileHash) : that.fileHash != null) {
            return false;
        }
        return !(positions != null ? !positions.equals(that.positions) : that.positions != null);

    }

    public Profile getAuthor() {
        return author;
    }

    public Integer getColor() {
        return color;
    }

    /**
     * Unboxes color, so it must be non-null. Keeps alpha, converts RGB to HSL, scales lightness by
     * 0.9 and converts back; for example 0xFF336699 has lightness 0.4, which drops to 0.36 and
     * comes back as roughly 0xFF2D5B89.
     */
    public Integer getDarkerColor() {
        Integer annotationColor = color;

        int a = (annotationColor >> 24) & 0xFF;
        int r = (annotationColor >> 16) & 0xFF;
        int g = (annotationColor >>  8) & 0xFF;
        int b = (annotationColor      ) & 0xFF;

        float[] hsl = rgbToHsl(r, g, b);

        float downScale = 0.9f;
        hsl[2] *= downScale;

        int[] rgb = hslToRgb(hsl[0], hsl[1], hsl[2]);

        return ((a & 0xFF) << 24)
                | ((rgb[0] & 0xFF) << 16)
                | ((rgb[1] & 0xFF) << 8)
                | (rgb[2] & 0xFF);
    }

    public String getDocumentId() {
        return documentId;
    }

    public String getFileHash() {
        return fileHash;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public long getLocalId() {
        return localId;
    }

    public List<Annotation.Position> getPositions() {
        return positions;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public String getText() {
        return text;
    }

    public Annotation.Type getType() {
        return type;
    }

    /**
     * Mixes the same fields as equals apart from type, so equal objects still hash alike.
     */
    @Override
    public int hashCode() {
        int result = (int)(localId ^ (localId >>> 32));
        result = 31 * result + (remoteId != null ? remoteId.hashCode() : 0);
        result = 31 * result + (documentId != null ? documentId.hashCode() : 0);
        result = 31 * result + (color != null ? color.hashCode() : 0);
        result = 31 * result + (text != null ? text.hashCode() : 0);
        result = 31 * result + (lastModified != null ? lastModified.hashCode() : 0);
        result = 31 * result + (fileHash != null ? fileHash.hashCode() : 0);
        result = 31 * result + (positions != null ? positions.hashCode() : 0);
        return result;
    }

    public void setAuthor(Profile author) {
        this.author = author;
    }

    public void setPositions(List<Annotation.Position> positions) {
        this.positions = positions;
    }

    @Override
    public String
    toString() {
        return "AnnotationX{" +
                "localId=" + localId +
                ", remoteId='" + remoteId + '\'' +
                ", documentId='" + documentId + '\'' +
                ", type=" + type +
                ", text='" + text + '\'' +
                ", lastModified=" + lastModified +
                ", fileHash='" + fileHash + '\'' +
                ", color=" + color +
                ", author=" + author +
                ", positions=" + positions +
                '}';
    }

    /**
     * Collects the constructor arguments in public fields; anything not set stays 0 or null, and
     * there is no way to set positions here.
     */
    public static class Builder {
        public long localId;
        public String remoteId;
        public String documentId;
        public Annotation.Type type;
        public Integer color;
        public String text;
        public Profile author;
        public Date lastModified;
        public String fileHash;

        public AnnotationX build() {
            return new AnnotationX(localId, remoteId, documentId, type, color, text, author, lastModified, fileHash);
        }

        public Builder setAuthor(Profile author) {
            this.author = author;
            return this;
        }

        public Builder setColor(Integer color) {
            this.color = color;
            return this;
        }

        public Builder setDocumentId(String documentId) {
            this.documentId = documentId;
            return this;
        }

        public Builder setFileHash(String fileHash) {
            this.fileHash = fileHash;
            return this;
        }

        public Builder setLastModified(Date lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public Builder setLocalId(long localId) {
            this.localId = localId;
            return this;
        }

        public Builder setRemoteId(String remoteId) {
            this.remoteId = remoteId;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setType(Annotation.Type type) {
            this.type = type;
            return this;
        }
    }
}
