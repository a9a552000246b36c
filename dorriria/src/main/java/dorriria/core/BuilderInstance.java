/*
 * Binds a module's property list to the builder prototype registered under the module's key, and
 * runs that builder or its Eclipse settings generator. init must be called before any other method
 * that reaches the prototype: until then prototype is null and getProtoType throws an Error. build
 * and generateEclipseProjectSettings both swap the thread's context class loader to the builder's
 * own loader and restore the old one in finally, even when the builder throws.
 */
package dorriria.core;

import dorriria.api.IBuilderArgument;
import dorriria.api.IGenConfArgument;
import dorriria.api.plugin.AbstractBuilder;
import dorriria.api.plugin.BuildPluginException;
import dorriria.base.DorriRiaException;
import dorriria.compat.BuilderPrototype;
import dorriria.xml.CmnXml;

import java.util.List;

public class BuilderInstance
{
  public final List<CmnXml.Property> propList;
  public final Module module;
  private BuilderPrototype prototype;

  public BuilderInstance(Module module, List<CmnXml.Property> props)
  {
    this.module = module;
    this.propList = props;
  }

  public void init() throws DorriRiaException
  {
    // The lookup goes through the owning DorriRia's builder registry, which throws
    // DorriRiaException for an unregistered key, so init fails rather than leaving prototype null.
    prototype = module.dorriria.expectBuilder(module.key);
  }

  public BuilderPrototype getProtoType()
  {
    if (prototype == null)
      throw new Error("Not initialized!");
    return prototype;
  }


  public AbstractBuilder getBuilder()
  {
    return getProtoType().builder;
  }

  public boolean hasEclipseNature() throws DorriRiaException
  {
    return getProtoType().hasEclipseNature();
  }

  public void build(IBuilderArgument argument) throws BuildPluginException
  {
    // run with the builder's class loader as context class loader, restored afterwards
    final Thread t = Thread.currentThread();
    final ClassLoader old = t.getContextClassLoader();
    t.setContextClassLoader(getBuilder().getClass().getClassLoader());
    try {
      final AbstractBuilder b = getBuilder();
      // The argument's logger is primed before the builder runs.
      argument.getLogger().prime();
      b.build(argument);
    } finally {
      t.setContextClassLoader(old);
    }
  }


  

  @SuppressWarnings("ucd")
  public void generateEclipseProjectSettings(IGenConfArgument argument) throws BuildPluginException
  {
    // run with the builder's class loader as context class loader, restored afterwards
    Thread t = Thread.currentThread();
    final ClassLoader old = t.getContextClassLoader();
    t.setContextClassLoader(getBuilder().getClass().getClassLoader());
    try {
      getProtoType().getEclipseNature().generateEclipseProjectSettings(argument); 
    } finally {
      t.setContextClassLoader(old);
    }
  }

  

  @Override
  public String toString()
  {
    return module.key + " " + propList;
  }

}
