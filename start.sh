#!/bin/sh
# Starts the Eclipse IDE workbench with the EnergyTrace plug-in and the stand-in bundle.
# Java options given as arguments (-Dsetting=value) override the stand-ins' settings (see README).
cd "$(dirname "$0")"
[ -d workbench/target/bundles ] || mvn -B -q -DskipTests package || exit 1
set -- java \
	-Denergytrace.stub.dvt="$PWD/stubs/dvt/" \
	-Denergytrace.stub.samples="$PWD/stubs/data/samples.txt" \
	-Denergytrace.stub.device="$PWD/stubs/data/device.txt" \
	-Denergytrace.stub.program="$PWD/stubs/data/program.sym" \
	-Denergytrace.stub.ccxml="$PWD/stubs/dvt/AnalysisLibrary/DataProviders/EnergyTrace/EnergyTrace_XDS110.ccxml" \
	"$@" \
	-cp "workbench/target/classes:$(ls workbench/target/bundles/org.eclipse.osgi-*.jar)" \
	com.ti.dvt.energytrace.launcher.Start workbench/target/bundles run
if [ -z "$DISPLAY" ]; then exec xvfb-run -a -s "-screen 0 1600x1000x24" "$@"; else exec "$@"; fi
