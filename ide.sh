#!/bin/sh
# Starts the Eclipse IDE workbench with the plug-in, made of the bundles that the build's test run
# resolved (build first), less the test bundles. Extra arguments go to Eclipse.
set -e
cd "$(dirname "$0")"
c=tests/target/work/configuration/config.ini
mkdir -p target/ide
grep -v -e '^osgi.dev' -e '^osgi.install.area' $c | sed -E \
	-e 's#reference\\:file\\:[^,]*(junit|opentest4j|surefire)[^,]*,?##g' \
	-e 's#,?reference\\:file\\:[^,]*/tests(,|$)#\1#' > target/ide/config.ini
echo eclipse.application=org.eclipse.ui.ide.workbench >> target/ide/config.ini
exec java -jar "$(sed -n 's#^osgi.framework=file\\:##p' $c)" -configuration target/ide -data target/workspace -consoleLog "$@"
