// Build-only tool, run by tools/android-res.sh as a single-file program: rewrites the given AARs in place
// from the support library's names to androidx's, as the Android Gradle plugin's jetifier does.
import com.android.tools.build.jetifier.core.config.Config;
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashSet;
import java.util.Set;

public class Jetify {
    public static void main(String[] args) throws Exception {
        Config config = ConfigParser.INSTANCE.loadDefaultConfig();
        Processor processor = Processor.Companion.createProcessor3(config, false, false, true, false, false, null);
        Set<FileMapping> mappings = new LinkedHashSet<>();
        for (String arg : args) {
            File in = new File(arg);
            mappings.add(new FileMapping(in, new File(arg + ".jetified")));
        }
        processor.transform2(mappings, true, false);
        for (FileMapping m : mappings) {
            Files.move(m.getTo().toPath(), m.getFrom().toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
