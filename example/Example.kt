// The README's example: an EventLog used as a caller would use it. Run with `mvn -q test-compile exec:java`.
import com.altatix.eventlog.EventLog
import com.altatix.eventlog.LogLimits
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield

public fun main(): Unit =
    runBlocking {
        // Three entries at most, so the fourth append evicts the first.
        val log = EventLog<String>(LogLimits(maxBytes = 1024, maxEntries = 3))
        for (word in listOf("alpha", "beta", "gamma", "delta")) log.append(word, count = 1, bytes = word.length)

        val page = log.read(from = 0)
        println("read from 0: missing ${page.missing}, values ${page.entries.map { it.value }}, next ${page.next}")

        val follower = launch {
            log.follow(from = 0).collect { println("followed: $it") }
            println("follow ended")
        }
        yield() // The follower takes what is held, then waits for more.
        log.append("epsilon", count = 2, bytes = 7)
        log.close()
        follower.join()

        log.clear()
        println("read of the cleared range: missing ${log.read(from = 4).missing}")
        println(log.stats())
    }
