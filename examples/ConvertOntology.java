import com.zenvatra.platform.owl2soml.Message;
import com.zenvatra.platform.owl2soml.Owl2SomlConverter;
import com.zenvatra.platform.owl2soml.Utils;

import java.io.FileInputStream;
import java.io.InputStream;

import org.eclipse.rdf4j.model.Model;

/**
 * Converts an RDF file (OWL/RDFS or SHACL) to SOML and prints the schema, then each warning.
 * Usage: ConvertOntology [file], by default examples/people.ttl
 */
public class ConvertOntology {

    public static void main(String[] args) throws Exception {
        String file = args.length > 0 ? args[0] : "examples/people.ttl";
        Model model;
        try (InputStream input = new FileInputStream(file)) {
            model = Utils.parseFile(input, file);
        }

        Owl2SomlConverter.Result result = new Owl2SomlConverter.Builder()
                .ontology(model)
                .build()
                .convert();

        System.out.println(result.getSchema());
        for (Message message : result.getMessages()) {
            System.out.println("WARNING: " + message);
        }
    }
}
