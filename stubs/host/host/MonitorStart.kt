/*
 * The program's start: runs the tablet under Robolectric (MonitorHost) with the stand-in data of
 * stubs/servers/standin-data.json and plays the actions from the file named as the first argument,
 * or from standard input, one per line, printing the screen after each. Lines starting with # are
 * skipped. bin/start runs it inside the private network namespace.
 */
package host

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer
import java.io.File
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class MonitorStart {
    @Test
    fun run() {
        val actions = System.getProperty(ACTIONS)?.takeIf { it.isNotEmpty() }?.let { File(it).readLines().asSequence() }
            ?: generateSequence(::readLine)
        val data = StandInServer.loadData(File("stubs/servers/standin-data.json"))
        MonitorHost(data, File("target/start"), File("target/resources.ap_")).use { host ->
            println("stand-ins: referee ${host.referee.baseUrl} · venues ${host.venues.baseUrl} · registry ${host.registry.baseUrl}" +
                " · update ${host.update.baseUrl} · PCs ${host.pcs.joinToString { it.baseUrl }}")
            host.launch()
            print(host.screen())
            for (line in actions) {
                if (line.isBlank() || line.trimStart().startsWith("#")) continue
                println("> $line")
                try {
                    host.perform(line)
                } catch (e: Exception) {
                    println("! ${e.message}")
                }
                print(host.screen())
            }
        }
    }

    companion object {
        private const val ACTIONS = "host.actions"

        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty(ACTIONS, args.getOrElse(0) { "" })
            val result = JUnitCore.runClasses(MonitorStart::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
