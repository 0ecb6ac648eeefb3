// Stand-in for the Google Mobile Ads SDK's ad listener base class.
package w2;

public abstract class c_2 {
}
