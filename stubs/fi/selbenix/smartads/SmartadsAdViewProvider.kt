// Compile-time declaration of one of the maker's optional modules, which this program leaves absent: the build
// deletes these classes after compiling (pom.xml, "optional-modules-absent"), so Dependencies finds the module
// missing at run time, as it does in an app built without it. Only the names the library uses.
package fi.selbenix.smartads

abstract class SmartadsAdViewProvider
