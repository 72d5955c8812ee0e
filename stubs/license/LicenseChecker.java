// Stand-in for the licence client, which no registry serves. The code only declares a field of
// this type; there is no licence server here, so nothing it could grant is offered.
package license;

public class LicenseChecker {
}
