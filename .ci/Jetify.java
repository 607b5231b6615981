import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;

/** Build step (pom, generate-sources): rewrites AARs built against the old Android support library to AndroidX with
 * Jetifier, in place, as an Android Gradle build does with android.enableJetifier (Material Dialogs 0.9.6.0 and its
 * progress bar, SlidingUpPanel 3.4.0). */
public class Jetify {
    public static void main(String[] args) throws Exception {
        Processor processor = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, false, false, false, null);
        for (String path : args) {
            File in = new File(path), out = new File(path + ".jetified");
            Set<FileMapping> mapping = new HashSet<>();
            mapping.add(new FileMapping(in, out));
            processor.transform2(mapping, false, false);
            // An archive with nothing left to rewrite (already jetified) produces no output and stays as it is.
            if (out.exists()) Files.move(out.toPath(), in.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
