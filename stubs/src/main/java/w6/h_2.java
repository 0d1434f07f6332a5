// Stand-in for ML Kit's internal image interface (obfuscated w6.h_2 in ML Kit vision-common) that
// its input image class implements; ML Kit is not served by a public registry. Nothing here calls
// through it, so it declares no members.
package w6;

public interface h_2 {
}
