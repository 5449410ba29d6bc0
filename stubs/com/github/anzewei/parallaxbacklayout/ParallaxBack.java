// Stand-in for the swipe-back library's class annotation (the library is not served by any
// registry). Marks an activity that closes with a swipe from the given edge; this stand-in
// knows the left edge and the parallax layout only.
package com.github.anzewei.parallaxbacklayout;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ParallaxBack {

    Edge edge() default Edge.LEFT;

    Layout layout() default Layout.PARALLAX;

    enum Edge {
        LEFT
    }

    enum Layout {
        PARALLAX
    }
}
