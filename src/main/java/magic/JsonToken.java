/*
 * Lists ten token kinds covering JSON structure, names, scalar values and end of document.
 */
package magic;

public enum JsonToken
{
    BEGIN_ARRAY,
    END_ARRAY,
    BEGIN_OBJECT,
    END_OBJECT,
    NAME,
    STRING,
    NUMBER,
    BOOLEAN,
    NULL,
    END_DOCUMENT
}
