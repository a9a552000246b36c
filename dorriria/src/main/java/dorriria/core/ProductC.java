/*
 * Represents one product part: a product with a chosen configuration and artifact. It builds the
 * product's build and workspace projects and its release, and holds the ProductDeps that the build
 * plan sets. The release file lies in the product's release directory, named by applying the
 * artifact's name template.
 */
package dorriria.core;

import dorriria.api.common.Scope;
import dorriria.core.conf.ConfSet;
import dorriria.core.impl.SubKey;

import java.io.File;

public class ProductC
                extends ElementC<Product>
{
    /**
     * Stays null until ProductBuildPlan calls setDependencies.
     */
    private ProductDeps dependencies;
    
    public ProductC (Product component, SubKey subKey, ConfSet confSelected)
    {
        super(component, subKey, confSelected);
    }
    
    @Override
    public BuildProject newBuildProject ()
    {
        return new ProductBuildProject(this);
    }
    
    @Override
    public WorkspaceProject newEclipseProject ()
    {
        return new WorkspaceProject<Product>(this) {};
    }
    
    @Override
    public ElementRelease newRelease ()
    {
        return new ProductRelease(this, releaseFile());
    }
    
    /**
     * The scope is ignored, so every scope returns the same dependencies.
     */
    @Override
    public ProductDeps getDependencies (Scope scope)
    {
        return dependencies;
    }
    
    public ProductDeps getDependencies ()
    {
        return getDependencies(Scope.MAIN);
    }
    
    public void setDependencies (ProductDeps dependencies)
    {
        this.dependencies = dependencies;
    }
    
    public String releaseFileName ()
    {
        // A null artifact uses the product's default, and an unknown name throws Error.
        return element.expectArtifactName(getArtifact(), getConfigurationSelected());
    }
    
    public File releaseFile ()
    {
        return new File(element.getReleaseDirectory(), releaseFileName());
    }
}
