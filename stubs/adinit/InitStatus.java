// Stand-in for the mobile ads SDK's initialization status (carries nothing).
package adinit;

public class InitStatus {
}
