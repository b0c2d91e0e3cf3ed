/*
 * Package-private annotation with no members, usable only as a marker.
 */
package magic;

@interface Marker
{
}
