// Stand-in for ProGuard's Keep annotation, which no registry here serves: it only marks a class to keep.
package proguard.annotation;

public @interface Keep {
}
