package dorriria.core;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BuilderChain {

	final List<BuilderInstance> builders;
	private final Set<String> intermediates = new HashSet<>();
	private final Set<String> terminals = new HashSet<>();


	public BuilderChain(List<BuilderInstance> builders) {
		this.builders = builders;
		
		// Walks from the last builder back to the first; a builder with no input list takes any
		// type, so everything except its outputs counts as intermediate.
		for(int i=builders.size()-1;i>=0;i--) {
			BuilderInstance bi = builders.get(i);
			Set<String> inputs = bi.getProtoType().inputs;
			Set<String> outputs = bi.getProtoType().outputs;
			if(inputs == null) {
				// Only the last such builder's outputs are terminal; it consumes the earlier ones'.
				if(intermediates.add("*")) terminals.addAll(outputs);
			}
			else if(! bi.getProtoType().isIdentity()) {
				intermediates.addAll(inputs);
			}
		}
	}

	/**
	 * Whether the artifact type is consumed by a builder of the chain; with a
	 * wildcard input, every type except the terminal outputs counts.
	 */
	public boolean isIntermediate(String artifactType) {
		if(intermediates.contains("*")) {
			return ! terminals.contains(artifactType);
		}
		else {
			return intermediates.contains(artifactType);
		}
	}

	
	public List<BuilderInstance> getBuilders() {
		return builders;
	}
}
