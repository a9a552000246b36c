/*
 * Release of a product element; construction passes straight to ElementRelease.
 */
package dorriria.core;

import java.io.File;

public class ProductRelease extends ElementRelease<Product> {
    
    public ProductRelease(ElementC cElement, File artifact) {
        super(cElement, artifact);
    }
   
}
