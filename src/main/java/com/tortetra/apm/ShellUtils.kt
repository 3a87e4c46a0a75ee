package com.tortetra.apm

import com.tortetra.common.util.Logger
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader

/**
 * 执行shell指令工具类
 */
object ShellUtils {


    private val lineSeparator : String = System.getProperty("line.separator")

    /**
     * 是否是在root下执行命令
     *
     * @param command 执行的命令
     * @param isRoot  是否需要root权限执行
     * @return CommandResult
     */
    fun execCommand(command: String, isRoot: Boolean): CommandResult {
        // Wraps the single command in an array and always collects stdout and stderr.
        return execCommand(arrayOf<String?>(command), isRoot, true)
    }

    /**
     * 是否是在root下执行命令
     *
     * @param commands 执行的命令
     * @param isRoot   是否需要root权限执行
     * @return CommandResult
     */
    fun execCommand(commands: Array<String?>?, isRoot: Boolean, isNeedResultMsg: Boolean): CommandResult {
        return execCommandWithEnv(commands, null, isRoot, isNeedResultMsg)
    }

    /**
     * 执行shell命令，带环境变量
     * @param commands 执行的命令
     * @param envp     环境变量
     * @param isRoot   是否需要root权限执行
     * @return CommandResult
     */
    fun execCommandWithEnv(commands: Array<String?>?, envp: Array<String?>?, isRoot: Boolean, isNeedResultMsg: Boolean): CommandResult {
        // Stays -1 when no commands are given or when the process cannot be started or awaited.
        var result: Int = -1

        // A null or empty array returns at once without starting a shell, with empty messages.
        if (commands == null || commands.isEmpty()) {
            return CommandResult(result, "", "")
        }
        var process: Process? = null
        var os: DataOutputStream? = null
        var successResult: BufferedReader? = null
        var errorResult: BufferedReader? = null
        var successMsg: StringBuilder? = null
        var errorMsg: StringBuilder? = null

        try {
            // One shell process runs every command in order, reading them from its stdin. "su" is
            // used instead of "sh" when root is requested.
            process = Runtime.getRuntime().exec(if (isRoot) "su" else "sh", envp, null)
            os = DataOutputStream(process.outputStream)
            for (command in commands) {
                // Null entries are skipped, so an array of only nulls still runs a shell that just
                // exits.
                if (command == null) continue

                // donnot use os.writeBytes(commmand), avoid chinese charset error
                os.write(command.toByteArray())
                os.writeBytes(lineSeparator)
                os.flush()
            }
            // Ends the shell so that waitFor returns. Without it the shell keeps waiting for more
            // input.
            os.writeBytes("exit$lineSeparator")
            os.flush()

            // get command result; both streams are read before waiting, stderr on its own thread
            val outMsg = StringBuilder()
            val errMsg = StringBuilder()
            successResult = BufferedReader(InputStreamReader(process.inputStream, "UTF-8"))
            errorResult = BufferedReader(InputStreamReader(process.errorStream, "UTF-8"))
            val errReader: BufferedReader = errorResult
            val errorThread = Thread { readLines(errReader, errMsg) }
            errorThread.start()
            readLines(successResult, outMsg)
            errorThread.join()
            // The shell's exit code, which is normally the status of the last command run.
            result = process.waitFor()
            if (isNeedResultMsg) {
                successMsg = outMsg
                errorMsg = errMsg
            }
        } catch (e: Exception) {
            // Failures are only logged. The result keeps -1, or the exit code if waitFor already
            // returned.
            Logger.logException(e)
        } finally {
            try {
                os?.close()
            } catch (e: IOException) {
                Logger.logException(e)
            }

            try {
                successResult?.close()
            } catch (e: IOException) {
                Logger.logException(e)
            }

            try {
                errorResult?.close()
            } catch (e: IOException) {
                Logger.logException(e)
            }

            process?.destroy()
        }
        // Both messages are empty when isNeedResultMsg is false or reading failed.
        return CommandResult(result, successMsg?.toString() ?: "", errorMsg?.toString() ?: "")
    }

    private fun readLines(reader: BufferedReader, msg: StringBuilder) {
        try {
            var line: String? = reader.readLine()
            if (line != null) {
                msg.append(line)
                while (reader.readLine().also { line = it } != null) {
                    msg.append(lineSeparator).append(line)
                }
            }
        } catch (e: IOException) {
            Logger.logException(e)
        }
    }

    /**
     * result of command
     *
     *
     * @property result: means result of command, 0 means normal, else means error, same to excute in linux shell
     * @property successMsg: means success message of command result
     * @property errorMsg:means error message of command result
     */
    class CommandResult(var result: Int, var successMsg: String, var errorMsg: String) {
        override fun toString(): String {
            return """
                 result: $result
                 successMsg: $successMsg
                 errorMsg: $errorMsg
                 """.trimIndent()
        }

    }
}
