/*
 * Declares an empty interface that DesktopOutputStream implements.
 */
package so.kernel.core.persistence;

interface DesktopStream {
}
