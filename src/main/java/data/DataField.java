package data;

// data value object describing a single form field
public class DataField {
    public final String field;
    public final String title;
    public final String desc;
    public final String detailsDesc;
    public final String style;
    public final String extra1;
    public final String extra2;
    public final String extra4;
    public final String extra5;
    public final boolean isReplicable;
    public final String caps;
    /**
     * Only non-final field, so it can be assigned after construction; it stays null until then.
     */
    public String logicCondition;

    /**
     * Parameter order differs from declaration order: title comes first and field fifth, so
     * arguments must follow this signature.
     */
    public DataField(String title, String desc, String detailsDesc, String style, String field,
                     String extra1, String extra2, String extra4, String extra5, boolean isReplicable,
                     String caps) {
        this.field = field;     // the name of the field
        this.title = title;
        this.desc = desc;
        this.detailsDesc = detailsDesc;
        this.style = style;     // if applicable, a style directive
        this.extra1 = extra1;   // if applicable, an extra property/directive
        this.extra2 = extra2;   // another extra
        this.extra4 = extra4;   // yet another extra
        this.extra5 = extra5;
        this.isReplicable = isReplicable;
        this.caps = caps;   // if applicable, take some action w/ the value
    }
}
