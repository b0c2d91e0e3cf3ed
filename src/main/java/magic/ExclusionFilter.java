/*
 * Lets callers veto individual fields or whole classes during reflective processing.
 */
package magic;

public interface ExclusionFilter {

    boolean shouldSkipField(FieldAttributes field);

    boolean shouldSkipClass(Class<?> clazz);
}
