// Stand-in of Mojang Brigadier (host library): plain, written from the mod's callers.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * The command tree, and what parses, runs and completes input against it. Words are separated
 * by single spaces. A node whose requirement fails for the source is passed over, as if absent.
 */
public class CommandDispatcher<S> {
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';

    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Adds a command under the root (merged into one of the same name) and returns its node. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(StringReader input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /**
     * Runs a parsed command. Input left over throws the one error met there, else "Unknown
     * command" (nothing was recognised) or "Incorrect argument for command"; input that ends
     * on a node without a command throws "Unknown command".
     */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        ImmutableStringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) {
                throw parse.getExceptions().values().iterator().next();
            }
            if (parse.getContext().getRange().isEmpty()) {
                throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(reader);
            }
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument().createWithContext(reader);
        }
        CommandContext<S> context = parse.getContext().build(reader.getString());
        if (context.getCommand() == null) {
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(reader);
        }
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String command, S source) {
        return parse(new StringReader(command), source);
    }

    public ParseResults<S> parse(StringReader command, S source) {
        CommandContextBuilder<S> context = new CommandContextBuilder<>(this, source, root, command.getCursor());
        return parseChildren(root, command, context);
    }

    /**
     * Tries each usable child of the node on the reader's next word and goes on down from each
     * that reads it. The best attempt wins: one that read all the input, then one without errors,
     * then the first tried. If no child reads the word, the result stops here with their errors.
     */
    private ParseResults<S> parseChildren(CommandNode<S> node, StringReader input, CommandContextBuilder<S> soFar) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> attempts = new ArrayList<>();
        for (CommandNode<S> child : node.getRelevantNodes(input)) {
            if (!child.canUse(soFar.getSource())) {
                continue;
            }
            CommandContextBuilder<S> context = soFar.copy();
            StringReader reader = new StringReader(input);
            try {
                try {
                    child.parse(reader, context);
                } catch (RuntimeException e) {
                    throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherParseException()
                            .createWithContext(reader, e.getMessage());
                }
                if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR_CHAR) {
                    throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherExpectedArgumentSeparator()
                            .createWithContext(reader);
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            context.withCommand(child.getCommand());
            if (reader.canRead(2)) {
                // a separator and at least one more character: read on from the child
                reader.skip();
                attempts.add(parseChildren(child, reader, context));
            } else {
                attempts.add(new ParseResults<>(context, reader, Map.of()));
            }
        }
        if (attempts.isEmpty()) {
            return new ParseResults<>(soFar, input, errors);
        }
        attempts.sort(Comparator.<ParseResults<S>, Boolean>comparing(p -> p.getReader().canRead())
                .thenComparing(p -> !p.getExceptions().isEmpty()));
        return attempts.get(0);
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        return getCompletionSuggestions(parse, parse.getReader().getTotalLength());
    }

    /**
     * Completions for the word that ends at the cursor: the usable children of the node before
     * that word each add theirs (a literal its name if it starts with what was typed, an argument
     * what its provider or type offers). Providers that throw add nothing.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse, int cursor) {
        CommandContextBuilder<S> context = parse.getContext();
        String fullInput = parse.getReader().getString();
        String typed = fullInput.substring(0, cursor);
        String typedLower = typed.toLowerCase(Locale.ROOT);

        // the node whose children complete the word at the cursor, and where that word starts
        CommandNode<S> parent = root;
        int start = context.getRange().getStart();
        for (ParsedCommandNode<S> parsed : context.getNodes()) {
            if (cursor <= parsed.getRange().getEnd()) {
                start = parsed.getRange().getStart();
                break;
            }
            parent = parsed.getNode();
            start = parsed.getRange().getEnd() + 1;
        }
        start = Math.min(start, cursor);

        CommandContext<S> built = context.build(typed);
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(context.getSource())) {
                continue;
            }
            CompletableFuture<Suggestions> future;
            try {
                future = child.listSuggestions(built, new SuggestionsBuilder(typed, typedLower, start));
            } catch (CommandSyntaxException e) {
                future = Suggestions.empty();
            }
            futures.add(future);
        }
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture<?>[0])).thenApply(done -> {
            List<Suggestions> all = new ArrayList<>();
            for (CompletableFuture<Suggestions> f : futures) {
                all.add(f.join());
            }
            return Suggestions.merge(fullInput, all);
        });
    }
}
