/*
 * Parses a proto file into a ProtobufSchema together with the imports it can find on disk. The
 * file path resolves against the working directory, and the first search path that resolves
 * becomes the single root for imports. Each import that exists under that root is parsed the same
 * way, recursively, and stored in one map keyed by its import path.
 */
package io.cydelor.grpc;

import com.intuit.karate.FileUtils;
import com.intuit.karate.resource.Resource;
import com.intuit.karate.resource.ResourceUtils;
import com.squareup.wire.schema.Location;
import com.squareup.wire.schema.internal.parser.ProtoFileElement;
import com.squareup.wire.schema.internal.parser.ProtoParser;

import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchema;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProtobufUtils {

    public static ProtobufSchema toSchema(String path, List<String> searchPaths) {
        Resource resource = ResourceUtils.getResource(FileUtils.WORKING_DIR, path);
        File file = resource.getFile();
        File searchFile = null;
        if (searchPaths != null) {
            for (String searchPath : searchPaths) {
                // A search path that fails to resolve is skipped silently and the next one is
                // tried.
                try {
                    Resource searchResource = ResourceUtils.getResource(FileUtils.WORKING_DIR, searchPath);
                    searchFile = searchResource.getFile();
                    break; // just one entry for now
                } catch (Exception e) {

                }
            }
        }
        return toSchema(file, searchFile, new HashMap());
    }

    public static ProtobufSchema toSchema(File file, File searchFile, Map<String, ProtoFileElement> dependencies) {
        ProtoFileElement element = ProtoParser.Companion.parse(Location.get(""), FileUtils.toString(file));
        if (searchFile != null) {
            List<String> imports = new ArrayList(element.getImports());
            imports.addAll(element.getPublicImports()); // `import public` are listed apart
            for (String dep : imports) {
                // Root protos and import common/types.proto give protos/common/types.proto;
                // imports not found there stay out of the dependencies.
                File depFile = new File(searchFile.getPath() + File.separator + dep);
                if (depFile.exists()) {
                    ProtobufSchema depSchema = toSchema(depFile, searchFile, dependencies);
                    // The same map is passed through the recursion, so transitive imports land in
                    // the dependencies of the top-level schema as well.
                    dependencies.put(dep, depSchema.rawSchema());
                }
            }
        }
        return new ProtobufSchema(element, new ArrayList(), dependencies);
    }

}
